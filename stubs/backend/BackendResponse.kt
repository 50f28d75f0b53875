// Stand-in for datatransport's CctTransportBackend.HttpResponse.
package backend

import java.net.URL

data class BackendResponse(val code: Int, val redirectUrl: URL?, val nextRequestMillis: Long)
