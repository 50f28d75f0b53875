// Stand-in for the webview pigeon's WebViewClient implementation: a WebViewClient bound to its proxy API.
package app.transport

import android.webkit.WebViewClient

class WebViewClientProxy(val registrar: ProxyApi) : WebViewClient()
