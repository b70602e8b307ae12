/*
 * Stand-in for Expo modules core's UseCSSProps: in Expo it lets a view take the standard style
 * props; layout is the host's part, so here it adds nothing.
 */
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinitionBuilder

@Suppress("FunctionName")
fun <T : android.view.View> ViewDefinitionBuilder<T>.UseCSSProps() {}
