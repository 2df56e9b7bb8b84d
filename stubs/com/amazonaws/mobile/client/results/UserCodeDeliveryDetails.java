// Stand-in for the AWS SDK's com.amazonaws.mobile.client.results.UserCodeDeliveryDetails.
package com.amazonaws.mobile.client.results;

public class UserCodeDeliveryDetails {
    private final String destination;

    public UserCodeDeliveryDetails(String destination) {
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }
}
