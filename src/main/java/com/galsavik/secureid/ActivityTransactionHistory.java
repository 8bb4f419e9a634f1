/*
 * Shows a list of transactions fetched from a server for a date range. onCreate sets up the date
 * label, back button and list, then requests today's transactions. Picking an earlier date in the
 * date picker requests again from that date. loadTransactions sends the request through
 * SecureIdRequester with this activity as the Callback, so the reply arrives in onResult. onResult
 * parses the JSON into TransactionItem objects in the shared transactions list and binds them to a
 * new TransactionAdapter. Failures and server errors show a non-cancelable alert whose button
 * returns to Splash_Screen.
 */
package com.galsavik.secureid;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsavik.secureid.e.TransactionAdapter;
import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.Callback;
import com.galsavik.secureid.api.NetworkUtils;
import com.galsavik.secureid.api.SecureIdRequester;
import com.galsavik.secureid.api.TransactionItem;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTransactionHistory extends IdleTimeoutActivity implements Callback {

    private ImageView backButton;
    private RecyclerView transactionList;
    private TransactionAdapter adapter;
    private Calendar calendar;

    /**
     * Seed values for the date picker; each click on the date label resets them to the current
     * date, so the picker always opens on today.
     */
    private int year, month, dayOfMonth;
    private String startDate = "";
    private String todayDate = "";

    /**
     * Accumulates parsed rows across replies; it is cleared only when a new date is picked, just
     * before the new request.
     */
    private List<TransactionItem> transactions = new ArrayList<>();

    private TextView supportText, dateView;

    /**
     * Turns "yyyy-MM-dd'T'HH:mm:ss.SSS" into "MM/dd/yyyy hh:mm:ss a", a 12-hour clock with AM/PM.
     * For example, a time of 14:05:09.123 becomes 02:05:09 PM, and the milliseconds are dropped.
     * A time without milliseconds is read as well; one that does not parse is returned unchanged.
     */
    public static String formatTimestamp(String timestamp) {
        String outputPattern = "MM/dd/yyyy hh:mm:ss a", inputPattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
        Date date = null;
        String formatterDate = null;

        try {
            date = inputFormat.parse(timestamp);
        } catch (ParseException e) {
            try {
                // Fallback for timestamps that carry no fractional seconds.
                date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(timestamp);
            } catch (ParseException e2) {
                e2.printStackTrace();
            }
        }
        if (date == null) {
            return timestamp;
        }
        formatterDate = outputFormat.format(date);
        return formatterDate;
    }

    /**
     * Adds one calendar day to an MM/dd/yyyy string, rolling over month and year ends, so 12/31 of
     * one year gives 01/01 of the next. Returns null if the string does not parse.
     */
    public static String nextDay(String previousdate) {
        String outputPattern = "MM/dd/yyyy";
        SimpleDateFormat inputFormat = new SimpleDateFormat(outputPattern);
        Date date = null;
        String nextDate = null;

        try {
            date = inputFormat.parse(previousdate);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.DAY_OF_YEAR, 1);  // number of days to add
            nextDate = inputFormat.format(c.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return nextDate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactionhistory);
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        dateView = findViewById(R.id.gotodate);

        // Both strings start as today in MM/dd/yyyy; startDate later follows the picker while
        // todayDate stays fixed for the life of the activity.
        startDate = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(new Date());

        todayDate = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(new Date());

        dateView.setText(todayDate);


        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh Calendar is read so the picker opens on the current day, not on the last
                // chosen one.
                Calendar calendar = Calendar.getInstance();
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(ActivityTransactionHistory.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int selectedyear, int monthOfYear, int dayOfMonth) {
                        // Old rows are dropped before the new request, because onResult only
                        // appends to the list.
                        transactions.clear();
                        // DatePicker months are zero-based. With the padding below, month index 0
                        // and day 5 become "01/05/" followed by the year, matching the MM/dd/yyyy
                        // form that nextDay and the query use.
                        int month = monthOfYear + 1;
                        String formattedDay = dayOfMonth + "";
                        String formattedMonth = month + "";
                        if (Integer.toString(month).length() == 1) {
                            formattedMonth = "0" + month;
                        }
                        if (formattedDay.length() == 1) {
                            formattedDay = "0" + dayOfMonth;
                        }
                        startDate = formattedMonth + "/" + formattedDay + "/" + selectedyear;
                        dateView.setText(startDate);

                        // The range always ends at the day after today, so a chosen date covers
                        // everything from it up to now.
                        loadTransactions(startDate, nextDay(todayDate));
                    }
                }, year, month, dayOfMonth);
                datePickerDialog.setTitle("Please select date");
                // Future days are disabled, which keeps the start date no later than today.
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        });

        supportText = findViewById(R.id.tv_jioidcustomersupport);
        supportText.setPaintFlags(supportText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


        backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        transactionList = findViewById(R.id.recycler_view);
        // The first load covers today only, from today's date to the next day.
        loadTransactions(startDate, nextDay(todayDate));


    }

    /**
     * Dates go into the query string as MM/dd/yyyy without URL encoding. The requester is given
     * this activity as its Callback, so the result comes back through onResult. With no network, a
     * force-exit dialog is shown instead and nothing is requested.
     */
    private void loadTransactions(String startDate, String nextDay) {

        if (NetworkUtils.isNetworkAvailable(ActivityTransactionHistory.this)) {
            String url = "https://identity.example/portal/api/mobile/getTransactions?fromDate=" + startDate + "&toDate=" + nextDay;
            Log.v("Url", url);
            SecureIdRequester secureIdRequester = new SecureIdRequester();
            secureIdRequester.fetchTransactions(ActivityTransactionHistory.this, url, ActivityTransactionHistory.this);
        } else {
            ApiHelper.showForceExitDialog(ActivityTransactionHistory.this);

        }
    }


    @Override
    public void onResult(String status, String output) throws UnsupportedEncodingException {

        // Clears the shared flow marker in ApiHelper before the reply is handled.
        ApiHelper.currentFlow = "";
        // An empty body is treated as a network failure whatever the status says.
        if (output.length() == 0) {
            showErrorDialog(ActivityTransactionHistory.this, "Something went wrong. Please check your network connection and try again.");
        } else {
            // The outer status reports whether the call went through. The JSON's own status field
            // then decides whether data or an error is present.
            if (status.equalsIgnoreCase("success")) {
                try {
                    JSONObject jsonObject = new JSONObject(output);
                    String status_ = jsonObject.getString("status");
                    if (status_.equalsIgnoreCase("SUCCESS")) {
                        JSONObject jsonObjectnew = jsonObject.getJSONObject("data");
                        JSONArray dataArray = jsonObjectnew.getJSONArray("txnList");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataobj = dataArray.getJSONObject(i);
                            String requestType = dataobj.getString("requestType");
                            String rpName = dataobj.getString("rpName");
                            String txnStatus = dataobj.getString("txnStatus");
                            String resultCode = dataobj.getString("resultCode");
                            String timestamp = dataobj.getString("endTime");
                            timestamp = formatTimestamp(timestamp);
                            // After formatting, the first whitespace-separated token of
                            // "MM/dd/yyyy hh:mm:ss a" is the date part. If formatting failed, the
                            // raw timestamp has no spaces and is passed whole.
                            String[] separated = timestamp.split("\\s+");
                            TransactionItem item = new TransactionItem(requestType, rpName, txnStatus, resultCode, timestamp, separated[0], "");
                            transactions.add(item);
                        }

                        // A new adapter over the same list is built and attached on every
                        // successful reply.
                        adapter = new TransactionAdapter(transactions);
                        transactionList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                        transactionList.setItemAnimator(new DefaultItemAnimator());
                        transactionList.addItemDecoration(new DividerItemDecoration(ActivityTransactionHistory.this, LinearLayoutManager.VERTICAL));
                        transactionList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } else {
                        String error = jsonObject.getString("error");
                        // These two error codes are replaced by a generic message; any other code
                        // is shown as sent.
                        if (error.equalsIgnoreCase("SESSION_NOT_FOUND") || error.equalsIgnoreCase("INVALID_STATE")) {
                            error = "Something Went wrong. Please try again";
                        }
                        final Dialog dialog_result = new Dialog(ActivityTransactionHistory.this);
                        dialog_result.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        // The dialog is not cancelable, so the only way out is the button, which
                        // opens Splash_Screen and closes this screen.
                        dialog_result.setCancelable(false);
                        dialog_result.setContentView(R.layout.activity_wronge_image);
                        TextView text2 = (TextView) dialog_result.findViewById(R.id.tv_wrongpin);
                        text2.setText("Account Alert!");
                        Button bt_proceed = (Button) dialog_result.findViewById(R.id.btn_proceed);
                        bt_proceed.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
                        bt_proceed.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog_result.cancel();
                                Intent intent = new Intent(ActivityTransactionHistory.this, Splash_Screen.class);
                                startActivity(intent);
                                finish();
                            }
                        });

                        TextView text = (TextView) dialog_result.findViewById(R.id.tv_jioid);
                        text.setText(error);
                        dialog_result.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (output.contains("SSLException")) {
                showErrorDialog(ActivityTransactionHistory.this, "Something went wrong. Please check your network connection and try again.");
            } else if (output.contains("UnknownHostException")) {
                showErrorDialog(ActivityTransactionHistory.this, "Something went wrong. Please check your network connection and try again.");

            } else {
                showErrorDialog(ActivityTransactionHistory.this, output);

            }
        }


    }

    /**
     * Uses the same alert layout as the server-error dialog in onResult. Since the dialog cannot
     * be cancelled, its button always leads back to Splash_Screen and finishes this activity.
     */
    public void showErrorDialog(Context context, String messge) {
        final Dialog dialog_result = new Dialog(context);
        dialog_result.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_result.setCancelable(false);
        dialog_result.setContentView(R.layout.activity_wronge_image);
        TextView text2 = (TextView) dialog_result.findViewById(R.id.tv_wrongpin);
        text2.setText("Account Alert!");
        Button bt_proceed = (Button) dialog_result.findViewById(R.id.btn_proceed);
        bt_proceed.setBackground(context.getResources().getDrawable(R.drawable.btn_proceedblue, null));
        bt_proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_result.cancel();
                Intent intent = new Intent(ActivityTransactionHistory.this, Splash_Screen.class);
                startActivity(intent);
                finish();
            }
        });

        TextView text = (TextView) dialog_result.findViewById(R.id.tv_jioid);
        text.setText(messge);
        dialog_result.show();
    }
}
