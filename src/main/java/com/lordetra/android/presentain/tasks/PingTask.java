/*
 * Measures connection quality by running the system ping command against a fixed host and parsing
 * its text output. onPreExecute shows a progress dialog and doInBackground runs ping and stores
 * the packet-loss percentage and average round-trip time in static fields. Because those fields
 * are static and shared by every instance, they keep their defaults or the last parsed values
 * until a run parses new output. onPostExecute closes the dialog and shows a toast judging the
 * average time against PING_BEST.
 */
package com.lordetra.android.presentain.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lordetra.android.presentainapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class PingTask extends AsyncTask<Void, Void,Void> {
    private static final String HOST = "www.google.com";
    public static final int PACKETS_LOST_MAX = 2;
    public static final float PING_BEST = 200;
    public static float pingResult = 999;
    public static int packetsLost = 10;
    int packetCount = 10;


    private ProgressDialog dialog;
    private Context context;

    public PingTask(Context context){
        this.context=context;
    }

    @Override
    public void onPreExecute(){
        super.onPreExecute();
        if(context!=null){
            dialog = new ProgressDialog(context);
            dialog.setMessage(context.getResources().getString(R.string.connection_test));
            dialog.show();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Process p = null;
        try {
            // Reading the output below blocks until ping has sent all packetCount packets and
            // exited.
            p = Runtime.getRuntime().exec("ping -c " + packetCount + " " + HOST);
            InputStream is = p.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String s;
            ArrayList<String> res = new ArrayList<String>();
            while ((s = in.readLine()) != null)
                res.add(s);

            if (res.size() > 0) {
                // The last two output lines are the packet summary and the round-trip line,
                // such as "10 packets transmitted, 10 received, 0% packet loss" and "rtt
                // min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms". With every packet lost there is no
                // round-trip line, and the summary is the last line.
                int packetsLine = res.get(res.size() - 1).contains("%") ? res.size() - 1 : res.size() - 2;
                // The round-trip line is taken as the last line; when every packet is lost that is
                // the summary line instead.
                int pingLine = res.size() - 1;

                // Finds the comma-separated part holding "%" and parses the number before it, so "
                // 0% packet loss" gives 0; with no such part packetsLost keeps its previous value.
                String[] packets_data = res.get(packetsLine).split(",");
                int index = 0;
                for (String pData : packets_data) {
                    if (pData.contains("%")) {
                        index = pData.indexOf("%");
                        String percent = pData.substring(0, index).trim();
                        packetsLost = Integer.valueOf(percent);
                        break;
                    }
                }
                // The round-trip line splits into "rtt min", "avg", "max", "mdev = 10.1", "12.3",
                // "15.0" and "1.2 ms", so part 4 is the average.
                String[] ping_data = res.get(pingLine).split("/");
                Log.e("PING_DATA", Arrays.toString(ping_data));
                if (ping_data.length > 4) {
                    String avg = ping_data[4];
                    pingResult = Float.valueOf(avg);
                }else{
                    // Without a round-trip line, 999 is stored, which is above PING_BEST, so the
                    // warning toast shows.
                    pingResult =999;
                }

            }
        } catch (IOException e) {
            // On failure to run ping, both static fields keep their earlier values.
            e.printStackTrace();
        } finally {
            // Ends the process and closes its streams, the reader's among them.
            if (p != null)
                p.destroy();
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        // The dialog exists only when a context was given, hence the null check.
        if((dialog!=null) && (dialog.isShowing())){
            dialog.dismiss();
        }

        if(context!=null){
        // The verdict rests on the average time only; 200 ms or more counts as poor.
        if(pingResult<PING_BEST){
            Toast.makeText(context,"Ping is Good",Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(context,"We suggest to use another Internet connection. This is too bad.",Toast.LENGTH_LONG).show();

        }
        }

    }
}
