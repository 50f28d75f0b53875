// Stand-in for datatransport's CctTransportBackend: its read timeout and data encoder.
package cct

class UploadBackend(val readTimeout: Int, val dataEncoder: Encoder) {
    class Encoder(val config: Any)
}
