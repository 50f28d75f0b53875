package app.transport

typealias WebStorageApi = ProxyApi
typealias InstanceRegistry = InstanceManager
