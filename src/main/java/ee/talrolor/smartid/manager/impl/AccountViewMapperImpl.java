/*
 * The constructor discards its ServiceAccess argument, so the mapper keeps no reference to the
 * service and no state of its own.
 */
package ee.talrolor.smartid.manager.impl;

import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.AccountViewMapper;

/**
 * The mapper of stored accounts to the views handed to the app. The service only holds it and
 * hands it out through MapperAccess; no mapping is asked of it.
 */
public class AccountViewMapperImpl implements AccountViewMapper {

    public AccountViewMapperImpl(ServiceAccess serviceAccess) {
    }
}
