// Stand-in for firebase-encoders' EncodingException.
package encoders

class EncodingException(message: String) : RuntimeException(message)
