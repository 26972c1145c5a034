/*
 * Lists the ad view states, each keeping its lowercase string in the public name field.
 */
package com.bradero.crosspromotion.implementation.gpn;

public enum HtmlAdViewState {
    Loading("loading"),
    Default("default"),
    Presented("presented"),
    Hidden("hidden");
    
    public String name;

    HtmlAdViewState(String state) {
        this.name = state;
    }
}
