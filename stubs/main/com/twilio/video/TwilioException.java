// Stand-in for the outside video SDK type of this name: the error handed to Room.Listener when
// the in-process room server refuses a connect.
package com.twilio.video;

public class TwilioException extends Exception {

    TwilioException(String message) {
        super(message);
    }
}
