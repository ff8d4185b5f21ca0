/*
 * Suspends on the model's user fetch and returns its Boolean result unchanged.
 */
package com.lanvilix.tensei

suspend fun fetchUserForHome(model: MainViewModel): Boolean {
    return model.fetchUser()
}
