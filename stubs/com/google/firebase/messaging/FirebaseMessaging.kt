// Stand-in for Firebase Messaging, whose token comes from Google's push servers: this one makes a
// random token once per process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
  val token = Task(UUID.randomUUID().toString())

  companion object {
    private val messaging = FirebaseMessaging()

    @JvmStatic fun getInstance() = messaging
  }
}
