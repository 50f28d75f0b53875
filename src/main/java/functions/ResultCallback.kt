/*
 * Names the untyped one-argument function type used for result callbacks.
 */
package functions

typealias ResultCallback = (Any?) -> Any?
