/*
 * Handles a device attestation request from start to dispatch. getDeviceAttestation first
 * registers the caller's listener under a tag. It then asks a selector, built from the same
 * ServiceAccess, for the first allowed attestation system that is available. If a system is found,
 * its worker receives the tag and nonce. If none is found, an error goes through the callback
 * manager to the listener stored under that tag. AttestationSystem models the selection outcome as
 * either a Worker wrapping a DeviceAttestationWorker or the None singleton.
 */
package ee.talrolor.smartid.manager.impl.deviceattestation;

import androidx.annotation.NonNull;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.inter.GetDeviceAttestationListener;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.inter.ServiceListener;
import ee.talrolor.smartid.manager.inter.CallbackManager;
import ee.talrolor.smartid.manager.inter.deviceattestation.DeviceAttestationManager;
import ee.talrolor.smartid.manager.inter.deviceattestation.DeviceAttestationSystemSelector;
import ee.talrolor.smartid.manager.inter.deviceattestation.DeviceAttestationWorker;
import ee.talrolor.smartid.util.LangUtilKt;
import ee.talrolor.smartid.util.Log;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceAttestationManagerImpl
        implements DeviceAttestationManager, DeviceAttestationSystemSelector {

    @NonNull
    private final ServiceAccess serviceAccess;
    @NonNull
    private final DeviceAttestationSystemSelectorImpl delegate;
    @NonNull
    private final Log log;

    public DeviceAttestationManagerImpl(@NonNull final ServiceAccess serviceAccess) {
        Intrinsics.checkNotNullParameter(serviceAccess, "serviceAccess");
        this.serviceAccess = serviceAccess;
        // The selector is given the same serviceAccess, so it reads the same properties list and
        // worker instances that this manager uses.
        this.delegate = new DeviceAttestationSystemSelectorImpl(serviceAccess);
        Log log = Log.getInstance(this);
        Intrinsics.checkNotNullExpressionValue(log, "getInstance(this)");
        this.log = log;
    }

    @NonNull
    @Override
    public AttestationSystem findAndSelectDeviceAttestationWorker() {
        // Selection runs again on every call and nothing is cached here, so a change in worker
        // availability between requests is picked up.
        return this.delegate.findAndSelectDeviceAttestationWorker();
    }

    @Override
    public byte[] generateUnsafeLocalAttestationNonceValue() {
        return DeviceAttestationUtil.INSTANCE.generateUnsafeLocalAttestationNonceValue(serviceAccess);
    }

    @Override
    public void getDeviceAttestation(@NonNull final String tag, @NonNull final byte[] nonce,
                                     @NonNull final GetDeviceAttestationListener listener) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(nonce, "nonce");
        final AttestationSystem system;
        // The listener has to be stored before selection, because the error path looks it up again
        // by this tag rather than receiving it as an argument.
        this.serviceAccess.getListenerAccess().setListener(tag, listener);
        system = findAndSelectDeviceAttestationWorker();
        // None means no entry in the allowed list named a recognized worker that was available,
        // which includes the case of an empty list.
        if (system instanceof AttestationSystem.None) {
            notifyErrorAttestationSystemNotAvailable(tag);
        } else if (system instanceof AttestationSystem.Worker) {
            startAttestationWorker((AttestationSystem.Worker) system, tag, nonce);
        } else {
            // With the two nested subclasses this branch cannot be taken, because
            // AttestationSystem's private constructor stops any other class from extending it.
            throw new NoWhenBranchMatchedException();
        }
        LangUtilKt.getExhaustive(Unit.INSTANCE);
    }

    public final ServiceAccess getServiceAccess() {
        return this.serviceAccess;
    }

    /**
     * Builds the error from fixed code 50018, the component id "1" and the class id "15". The
     * message lists every allowed system name from the properties joined with ", ", for example
     * "safetynet, safetydetect". Because the limit passed is -1, the list is never truncated and
     * the "..." marker is never used.
     */
    private void notifyErrorAttestationSystemNotAvailable(final String tag) {
        this.log.w("getDeviceAttestation - No system available");
        final CallbackManager callbackManager = this.serviceAccess.getCallbackManager();
        final ServiceListener serviceListener = this.serviceAccess.getListenerAccess()
                .getListener(tag, true, GetDeviceAttestationListener.class);
        callbackManager.notifyErrorToUI(tag, serviceListener, SmartIdError.from(this.serviceAccess, 50018L,
                this.serviceAccess.getApplicationContext().getString(R.string.error_no_allowed_attestation_systems_available_from_x,
                        CollectionsKt.joinToString(this.serviceAccess.getPropertiesManager().getPropDeviceAttestationAllowedAttestationSystemList(),
                                ", ", "", "", -1, "...", null)), getTechnicalErrorComponentId(), getTechnicalErrorClassId()));
    }

    private void startAttestationWorker(@NonNull final DeviceAttestationManagerImpl.AttestationSystem.Worker worker,
                                        final String tag, final byte[] nonce) {
        // Nothing is returned to the caller; handing the tag and nonce to the selected worker is
        // this manager's last step for a successful selection.
        worker.getWorker().execute(tag, nonce);
    }

    private String getTechnicalErrorClassId() {
        return "15";
    }

    private String getTechnicalErrorComponentId() {
        return "1";
    }

    /**
     * A closed result type: the private constructor means only the nested Worker and None can
     * extend it.
     */
    public abstract static class AttestationSystem {
        private AttestationSystem() {
        }

        public final static class Worker extends AttestationSystem {

            @NonNull
            private final DeviceAttestationWorker worker;

            public Worker(@NonNull final DeviceAttestationWorker worker) {
                super();
                Intrinsics.checkNotNullParameter(worker, "worker");
                this.worker = worker;
            }

            @NonNull
            public final DeviceAttestationWorker getWorker() {
                return this.worker;
            }
        }

        public final static class None extends AttestationSystem {

            @NonNull
            public static final DeviceAttestationManagerImpl.AttestationSystem.None INSTANCE = new DeviceAttestationManagerImpl.AttestationSystem.None();

            private None() {
                super();
            }
        }
    }
}
