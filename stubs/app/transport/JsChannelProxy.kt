// Stand-in for the webview plugin's JavaScriptChannel.
package app.transport

class JsChannelProxy(val api: ProxyApi, val channelName: String)
