/*
 * Retrofit generates the implementation at runtime. Each method returns an unexecuted Call, so
 * nothing is sent until the caller runs execute or enqueue. All protected calls share one URL and
 * the same headers, so only the method field inside the posted RPCRequest tells them apart. The
 * generic type tells the converter how to parse the response's result. Adding a call means copying
 * the annotations and choosing the right path and result type.
 */
package ee.talrolor.smartid.network;

import ee.talrolor.smartid.dto.jsonrpc.result.CancelRPRequestResult;
import ee.talrolor.smartid.dto.jsonrpc.result.CancelTransactionResult;
import ee.talrolor.smartid.dto.jsonrpc.result.ConfirmRPRequestResult;
import ee.talrolor.smartid.dto.jsonrpc.result.DeleteAccountResult;
import ee.talrolor.smartid.dto.jsonrpc.result.GetAccountStatusResult;
import ee.talrolor.smartid.dto.jsonrpc.result.GetPendingOperationResult;
import ee.talrolor.smartid.dto.jsonrpc.result.GetRPRequestResult;
import ee.talrolor.smartid.dto.jsonrpc.result.GetRegTokenNonceResult;
import ee.talrolor.smartid.dto.jsonrpc.result.RegisterAccountResult;
import ee.talrolor.smartid.dto.jsonrpc.result.RegisterDeviceResult;
import ee.talrolor.smartid.dto.jsonrpc.result.TransactionContainerResult;
import ee.talrolor.smartid.dto.jsonrpc.result.UpdateDeviceResult;
import ee.talrolor.smartid.tse.dto.ResultWithRawJson;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCRequest;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import static ee.talrolor.smartid.tse.network.TSEAPI.URL_PATH_PROTECTED;
import static ee.talrolor.smartid.tse.network.TSEAPI.URL_PATH_PUBLIC;

/**
 * The service's JSON-RPC calls, made through the TSE's HTTP client (SmartIdTSE.createAPI). Each
 * method posts one RPCRequest, whose method name the caller sets, and differs only in the result
 * type the response is parsed into. registerDevice goes to the public path, because the device
 * has no credentials before it; every other call goes to the protected path.
 */
public interface SmartIdAPI {
    @POST(URL_PATH_PUBLIC)
    @Headers({
            "Content-Type: application/json-rpc",
            "Accept-Charset: utf-8",
    })
    Call<RPCResponse<RegisterDeviceResult>> registerDevice(@Body RPCRequest request);

    /**
     * The result type must fit the server's answer for whatever method name the caller put in the
     * request. A wrong pairing still compiles and fails only when the response is parsed.
     */
    @POST(URL_PATH_PROTECTED)
    @Headers({
            "Content-Type: application/json-rpc",
            "Accept-Charset: utf-8",
    })
    Call<RPCResponse<RegisterAccountResult>> registerAccount(@Body RPCRequest request);

    @POST(URL_PATH_PROTECTED)
    @Headers({
            "Content-Type: application/json-rpc",
            "Accept-Charset: utf-8",
    })
    Call<RPCResponse<GetRegTokenNonceResult>> getRegTokenNonce(@Body RPCRequest request);

    @POST(URL_PATH_PROTECTED)
    @Headers({
            "Content-Type: application/json-rpc",
            "Accept-Charset: utf-8",
    })
    Call<RPCResponse<UpdateDeviceResult>> updateDevice(@Body RPCRequest request);

    /**
     * This is the only call whose result is wrapped in ResultWithRawJson, so the raw JSON of the
     * result is kept next to the parsed object. That fits GetAccountStatusMapper.toResp, which
     * takes both.
     */
    @POST(URL_PATH_PROTECTED)
    @Headers({
            "Content-Type: application/json-rpc",
            "Accept-Charset: utf-8",
    })
    Call<RPCResponse<ResultWithRawJson<GetAccountStatusResult>>> getAccountStatus(@Body RPCRequest request);

    @POST(URL_PATH_PROTECTED)
    @Headers({
            "Content-Type: application/json-rpc",
            "Accept-Charset: utf-8",
    })
    Call<RPCResponse<DeleteAccountResult>> deleteAccount(@Body RPCRequest request);

    /**
     * The Java name and the result type, GetPendingOperationResult, do not decide what the server
     * runs. The method name set in the RPCRequest does.
     */
    @POST(URL_PATH_PROTECTED)
    @Headers({
            "Content-Type: application/json-rpc",
            "Accept-Charset: utf-8",
    })
    Call<RPCResponse<GetPendingOperationResult>> getLastTransaction(@Body RPCRequest request);

    /**
     * getTransaction and createTransactionForRpRequest both parse into TransactionContainerResult,
     * so code that reads one result can read the other.
     */
    @POST(URL_PATH_PROTECTED)
    @Headers({
            "Content-Type: application/json-rpc",
            "Accept-Charset: utf-8",
    })
    Call<RPCResponse<TransactionContainerResult>> getTransaction(@Body RPCRequest request);

    @POST(URL_PATH_PROTECTED)
    @Headers({
            "Content-Type: application/json-rpc",
            "Accept-Charset: utf-8",
    })
    Call<RPCResponse<CancelTransactionResult>> cancelTransaction(@Body RPCRequest request);

    @POST(URL_PATH_PROTECTED)
    @Headers({
            "Content-Type: application/json-rpc",
            "Accept-Charset: utf-8",
    })
    Call<RPCResponse<GetRPRequestResult>> getRPRequest(@Body RPCRequest request);

    @POST(URL_PATH_PROTECTED)
    @Headers({
            "Content-Type: application/json-rpc",
            "Accept-Charset: utf-8",
    })
    Call<RPCResponse<CancelRPRequestResult>> cancelRPRequest(@Body RPCRequest request);

    @POST(URL_PATH_PROTECTED)
    @Headers({
            "Content-Type: application/json-rpc",
            "Accept-Charset: utf-8",
    })
    Call<RPCResponse<ConfirmRPRequestResult>> confirmRPRequest(@Body RPCRequest request);

    @POST(URL_PATH_PROTECTED)
    @Headers({
            "Content-Type: application/json-rpc",
            "Accept-Charset: utf-8",
    })
    Call<RPCResponse<TransactionContainerResult>> createTransactionForRpRequest(@Body RPCRequest request);
}
