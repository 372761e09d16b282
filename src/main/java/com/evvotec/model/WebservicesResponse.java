/*
 * Holds one web service response as three public string fields.
 */
package com.evvotec.model;

public class WebservicesResponse {

    public String id;
    public String value;
    public String description;

    public WebservicesResponse() {
    }

}
