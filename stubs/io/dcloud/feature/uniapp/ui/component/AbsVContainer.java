// Stand-in for the uni-app host SDK, which no registry serves: only the type that ToastPlus names.
package io.dcloud.feature.uniapp.ui.component;

/**
 * This class is empty in the stub, while the uni-app SDK's container class has members. Here only
 * the type's name can be used.
 */
public class AbsVContainer {
}
