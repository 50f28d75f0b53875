// Stand-in for the payment plugin's delegate: it keeps what it is handed and never reports a payment completed.
package com.razorpay.razorpay_flutter

class RazorpayDelegate {
    @Volatile
    var pending: String? = null

    companion object {
        @JvmStatic
        fun a(delegate: RazorpayDelegate?, value: String?) {
            delegate!!.pending = value
        }
    }
}
