/*
 * Reports the version strings of the crypto library, the TSE, the host application and this
 * service. Each is read on request through ServiceAccess, except the service version, which is a
 * fixed literal. The constructor and both library getters check for null, so a null access or a
 * null library version throws at once instead of being returned.
 */
package ee.talrolor.smartid.manager.impl;

import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.VersionManager;
import ee.talrolor.smartid.util.Util;

import kotlin.jvm.internal.Intrinsics;

public final class VersionManagerImpl implements VersionManager {

    private final ServiceAccess access;

    public VersionManagerImpl(ServiceAccess access) {
        Intrinsics.checkNotNullParameter(access, "access");
        this.access = access;
    }

    @Override
    public String getVersionCryptoLib() {
        String version = this.access.getCryptoLib().getVersion();
        Intrinsics.checkNotNullExpressionValue(version, "access.cryptoLib.version");
        return version;
    }

    @Override
    public String getVersionIntegratingApplication() {
        // Unlike the library getters, this value is not null-checked, so the result of
        // Util.getAppVersionName is returned as it is.
        return Util.getAppVersionName(this.access.getApplicationContext());
    }

    @Override
    public String getVersionTSE() {
        String version = this.access.getTSE().getVersion();
        Intrinsics.checkNotNullExpressionValue(version, "access.tse.version");
        return version;
    }

    @Override
    public String getVersionService() {
        return "18.0.258-sk-release";
    }
}
