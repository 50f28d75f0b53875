// Stand-in for a future's completer.
package tasks

import concurrent.ResolvableTask

class TaskHolder {
    val source = ResolvableTask()
}
