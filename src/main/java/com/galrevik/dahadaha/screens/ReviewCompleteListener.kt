/*
 * Receives the result of a Play in-app review request and launches the review flow over the given
 * WinQrActivity only when the request succeeded; a failed request is ignored.
 */
package com.galrevik.dahadaha.screens

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task

class ReviewCompleteListener(private val reviewManager: ReviewManager, private val activity :WinQrActivity) : OnCompleteListener<ReviewInfo> {

  override fun onComplete(request: Task<ReviewInfo>) {
    if (request.isSuccessful) {
      // We can get the ReviewInfo object
      val reviewInfo = request.result
      val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
      // The completion listener is empty, so nothing runs after the review flow finishes.
      flow.addOnCompleteListener { }
    }
  }
}
