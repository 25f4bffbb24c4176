/*
 * Same URL-building and fetch sequence as ConnectToNet: setMethod, then setParametrs, then
 * getResult, with every setter appending to the url field. getResult opens the connection, reads
 * the whole body line by line into one string and returns it.
 */
package com.drariren.nojavan.Tools;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.methods.HttpPost;

public class ConnectToNetPost {
    HttpURLConnection connection;
    Activity context;
    HttpPost httpPost = null;
    String url = "";

    public ConnectToNetPost(Context context) {

    }

    public String getResult() {
        String result="";
        ShowLog.show(" api ---> " , url);
        // On an I/O failure the response code is logged and result stays "", so callers receive an
        // empty string rather than ConnectToNet's "-12".
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String currentLine;
            StringBuilder stringBuilder = new StringBuilder();
            while ((currentLine = bufferedReader.readLine()) != null) {
                // Lines are concatenated with no separator between them.
                stringBuilder.append(currentLine);
            }
            result = stringBuilder.toString();

        } catch (IOException e) {
            try {
                ShowLog.show("ssss",connection.getResponseCode()+"");
            } catch (IOException e1) {
                e1.printStackTrace();
            }

        }
        return result;
    }

    public void setMethod(String method, boolean useApi) {
        if (useApi) {
            // The base is Variables.getApi() when useApi is true, otherwise
            // Variables.getWebService(); the method name follows directly with no slash.
            url +=Variables.getApi()+method;
        } else {
            url += Variables.getWebService() + method;
        }
    }
    public void setParametrs(String parametrs) {
        url += "/" + parametrs;
    }

    public void setParametrs(String first, String second) {
        url += "/" + first + "/" + second;
    }

}
