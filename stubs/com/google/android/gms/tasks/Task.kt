// Stand-in for Google Play services' Task, as the Firebase Messaging stand-in returns it: already
// completed with its result.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
  fun onComplete(task: Task<T>)
}

class Task<T>(val result: T) {
  val isSuccessful = true

  fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
    listener.onComplete(this)
    return this
  }
}
