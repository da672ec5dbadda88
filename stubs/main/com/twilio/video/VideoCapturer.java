// Stand-in for the outside video SDK type of this name: a source a local video track is
// created from. No frames flow in the stand-in, so it carries no methods.
package com.twilio.video;

public interface VideoCapturer {
}
