// Stand-in for datatransport's CctTransportBackend.HttpRequest.
package transport

class BackendRequest(val url: Any, val payload: Any, val apiKey: Any?)
