/*
 * A function object that forwards a boolean to the view model's setHideNavbar.
 */
package com.lanvilix.tensei

class HideNavbarSetter(private val receiver: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = receiver.setHideNavbar(value)
}
