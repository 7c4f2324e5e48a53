// Stand-in for Espresso's register calls (espresso-core is not on the classpath): hands the idling
// resources to the served IdlingRegistry, which keeps them.
package android.support.test.espresso;

public final class Espresso {
    public static boolean registerIdlingResources(IdlingResource... resources) {
        return IdlingRegistry.getInstance().register(resources);
    }

    public static boolean unregisterIdlingResources(IdlingResource... resources) {
        return IdlingRegistry.getInstance().unregister(resources);
    }
}
