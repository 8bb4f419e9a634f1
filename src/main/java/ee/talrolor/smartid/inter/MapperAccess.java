/*
 * Groups the mappers that managers reach through ServiceAccess.getMapperAccess. One of them,
 * AccountViewMapperImpl, takes ServiceAccess in its constructor but keeps no reference to it.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.manager.inter.AccountViewMapper;
import ee.talrolor.smartid.manager.inter.TSEErrorToServiceErrorMapper;
import ee.talrolor.smartid.manager.inter.TransactionRespMapper;
import ee.talrolor.smartid.mapper.inter.GetAccountStatusMapper;

/**
 * Access to the mappers of the service
 */

public interface MapperAccess {

    AccountViewMapper getAccountViewMapper();

    GetAccountStatusMapper getGetAccountStatusMapper();

    TransactionRespMapper getTransactionRespMapper();

    TSEErrorToServiceErrorMapper getTseErrorToServiceErrorMapper();
}
