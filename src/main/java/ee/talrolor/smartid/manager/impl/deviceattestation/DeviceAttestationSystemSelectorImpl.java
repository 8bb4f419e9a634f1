/*
 * Picks the device attestation worker to use. It walks the allowed system names from the
 * properties manager in list order. Each name goes to findAvailableAttestationSystemByName, which
 * maps "safetynet" or "safetydetect" to the matching worker from ServiceAccess, but only if that
 * worker reports itself available. The first name that yields a Worker is returned; otherwise the
 * None singleton is returned.
 */
package ee.talrolor.smartid.manager.impl.deviceattestation;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Iterator;

import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.deviceattestation.DeviceAttestationSystemSelector;
import ee.talrolor.smartid.manager.inter.deviceattestation.SafetyDetectDeviceAttestationWorker;
import ee.talrolor.smartid.manager.inter.deviceattestation.SafetyNetDeviceAttestationWorker;
import ee.talrolor.smartid.util.LangUtilKt;
import ee.talrolor.smartid.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceAttestationSystemSelectorImpl implements DeviceAttestationSystemSelector {

    @NonNull
    private final ServiceAccess serviceAccess;
    @NonNull
    private final Log log;

    public DeviceAttestationSystemSelectorImpl(@NonNull final ServiceAccess serviceAccess) {
        Intrinsics.checkNotNullParameter(serviceAccess, "serviceAccess");
        this.serviceAccess = serviceAccess;
        final Log log = Log.getInstance(this);
        Intrinsics.checkNotNullExpressionValue(log, "getInstance(this)");
        this.log = log;
    }

    @NonNull
    private DeviceAttestationManagerImpl.AttestationSystem findAvailableAttestationSystemByName(String name) {
        final DeviceAttestationManagerImpl.AttestationSystem system;
        if (isSafetyNetAllowedAndAvailable(name)) {
            final Log logger = this.log;
            final StringBuilder message = new StringBuilder();
            message.append("getAvailableAttestationSystemByName - attestation system \"");
            message.append(name);
            message.append("\" is allowed and available");
            logger.d(message.toString());
            final SafetyNetDeviceAttestationWorker safetyNetDeviceAttestationWorker = this.serviceAccess.getSafetyNetDeviceAttestationWorker();
            Intrinsics.checkNotNullExpressionValue(safetyNetDeviceAttestationWorker, "serviceAccess.safetyNetDeviceAttestationWorker");
            // Wraps the worker instance held by serviceAccess, the same one whose isAvailable was
            // just checked.
            system = new DeviceAttestationManagerImpl.AttestationSystem.Worker(safetyNetDeviceAttestationWorker);
        } else if (isSafetyDetectAllowedAndAvailable(name)) {
            final Log logger = this.log;
            final StringBuilder message = new StringBuilder();
            message.append("getAvailableAttestationSystemByName - attestation system \"");
            message.append(name);
            message.append("\" is allowed and available");
            logger.d(message.toString());
            final SafetyDetectDeviceAttestationWorker safetyDetectDeviceAttestationWorker = this.serviceAccess.getSafetyDetectDeviceAttestationWorker();
            Intrinsics.checkNotNullExpressionValue(safetyDetectDeviceAttestationWorker, "serviceAccess.safetyDetectDeviceAttestationWorker");
            system = new DeviceAttestationManagerImpl.AttestationSystem.Worker(safetyDetectDeviceAttestationWorker);
        } else {
            final Log logger = this.log;
            final StringBuilder message = new StringBuilder();
            message.append("getAvailableAttestationSystemByName - Unavailable attestation system \"");
            message.append(name);
            message.append('\"');
            logger.d(message.toString());
            system = DeviceAttestationManagerImpl.AttestationSystem.None.INSTANCE;
        }
        return LangUtilKt.getExhaustive(system);
    }

    private boolean isSafetyDetectAllowedAndAvailable(String name) {
        // The name is compared first, so isAvailable is queried only for a matching name.
        // TextUtils.equals returns false for a null entry instead of throwing.
        return TextUtils.equals(name, "safetydetect") && this.serviceAccess.getSafetyDetectDeviceAttestationWorker().isAvailable();
    }

    private boolean isSafetyNetAllowedAndAvailable(String name) {
        return TextUtils.equals(name, "safetynet") && this.serviceAccess.getSafetyNetDeviceAttestationWorker().isAvailable();
    }

    @NonNull
    @Override
    public DeviceAttestationManagerImpl.AttestationSystem findAndSelectDeviceAttestationWorker() {
        DeviceAttestationManagerImpl.AttestationSystem attestationSystem;

        // List order is priority order. For example, with ["safetydetect", "safetynet"] and both
        // workers available, SafetyDetect is chosen. If SafetyDetect is unavailable, the loop
        // moves on and chooses SafetyNet.
        Iterator iterator = serviceAccess.getPropertiesManager()
                .getPropDeviceAttestationAllowedAttestationSystemList().iterator();

        while (iterator.hasNext()) {
            // The iterator is raw, so a list element that is not a String would fail this cast
            // with ClassCastException.
            attestationSystem = findAvailableAttestationSystemByName((String) iterator.next());

            if (attestationSystem instanceof DeviceAttestationManagerImpl.AttestationSystem.Worker) {
                return attestationSystem;
            }
        }

        // Also reached immediately when the allowed list is empty.
        return DeviceAttestationManagerImpl.AttestationSystem.None.INSTANCE;
    }

    public final ServiceAccess getServiceAccess() {
        return this.serviceAccess;
    }
}
