package app.maps

typealias CompactMap = java.util.HashMap<Any?, Any?>
