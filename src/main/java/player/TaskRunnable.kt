package player

typealias TaskRunnable = app.tasks.DispatchTask
