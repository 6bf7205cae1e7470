/*
 * Checks under Robolectric that every id in the generated R class resolves to a resource of the
 * same type and name. It also checks that the four item layouts inflate through their view
 * bindings.
 */
package com.syraro.usb

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import com.syraro.usb.databinding.ItemNetworkMemberBinding
import com.syraro.usb.databinding.ItemNetworkRoomBinding
import com.syraro.usb.databinding.ItemRemoteServerBinding
import com.syraro.usb.databinding.ItemUsbDeviceBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun everyCommittedIdNamesItsResource() {
        // Walks each nested R type, such as id, layout or style, and every static id field in it.
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // Style fields use underscores where the resource name has dots, so Theme_Syraro
                // is expected as Theme.Syraro.
                val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
                // getInt(null) reads the static field's id value; the resource's full name must be
                // the package, type and field name.
                assertEquals("com.syraro.usb:${type.simpleName}/$name", app.resources.getResourceName(field.getInt(null)))
            }
        }
    }

    @Test
    fun itemLayoutsHoldEveryViewTheirBindingsNeed() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(app, R.style.Theme_Syraro))
        // A binding's inflate throws when the layout lacks a view the binding requires, so these
        // calls need no asserts.
        ItemUsbDeviceBinding.inflate(inflater)
        ItemNetworkRoomBinding.inflate(inflater)
        ItemNetworkMemberBinding.inflate(inflater)
        ItemRemoteServerBinding.inflate(inflater)
    }
}
