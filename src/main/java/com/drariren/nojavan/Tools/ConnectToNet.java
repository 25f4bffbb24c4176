/*
 * Builds a request URL piece by piece and fetches the response body as one string. Callers start
 * with setMethod to put the base address and method name at the front. They then append path
 * segments with setParametrs and query pairs with setUrlParametr, and finally call getResult.
 * Every setter appends to the same url field, so an instance describes one request.
 */
package com.drariren.nojavan.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectToNet {
    HttpURLConnection connection;
    String url = "";

    public String getResult() {
        String result="";
        ShowLog.show(" api ---> " , url);
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String currentLine;
                StringBuilder stringBuilder = new StringBuilder();
                while ((currentLine = bufferedReader.readLine()) != null) {
                    // Lines are joined without separators, so line breaks in the response are
                    // dropped.
                    stringBuilder.append(currentLine);
                }
                result = stringBuilder.toString();

        } catch (IOException e) {
            try {
               ShowLog.show("ssss",connection.getResponseCode()+"");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // Any I/O failure, including an HTTP error status, yields the sentinel "-12" instead
            // of a body.
            result = "-12";
        }
        return result;
    }

    public void setMethod(String method, boolean useApi) {
        if (useApi) {
            // useApi picks Variables.getApi() as the base, otherwise Variables.getWebService();
            // the method name follows directly with no slash.
            url +=Variables.getApi()+method;
        } else {
            url += Variables.getWebService() + method;
        }
    }
    public void setMethod(String method, boolean useApi, boolean gis) {
        if (useApi) {
            url +=Variables.getApi()+method;
        } else {
            url += Variables.getWebService() + method;
        }
    }

    public void setParametrs(String parametrs) {
        url += "/" + parametrs;
    }
    public void setUrlParametr(String key,String value) {
        // The first pair opens the query with "?" and later ones join with "&":
        // setUrlParametr("a","1") then ("b","2") gives "?a=1&b=2". Keys and values are appended as
        // given.
        if (url.contains("?")){
            url += "&" + key + "=" + value;
        }else{
            url += "?" + key + "=" + value;
        }
    }

    public void setParametrs(String first, String second) {
        // setParametrs("x", "y") appends "/x/y".
        url += "/" + first + "/" + second;
    }

}
