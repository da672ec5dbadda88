// Stand-in for the outside video SDK type of this name: something a video track can be shown
// on. No frames flow in the stand-in, so it carries no methods.
package com.twilio.video;

public interface VideoRenderer {
}
