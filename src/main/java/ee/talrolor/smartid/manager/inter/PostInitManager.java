/*
 * Declares the post-initialisation tasks, a check of whether device attestation should start after
 * init, and that start.
 */
package ee.talrolor.smartid.manager.inter;

/**
 * Tasks run after the service initialisation
 */

public interface PostInitManager {

    void executePostInitServiceTasks();

    boolean shouldStartDeviceAttestationCheckPostInit();

    void startPostInitDeviceAttestationOrUpdateDeviceCheck();
}
