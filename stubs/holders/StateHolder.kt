// Stand-in for an androidx state holder.
package holders

class StateHolder(val state: Any?)
