// Stand-in for the outside video SDK type of this name: the ICE servers and transport policy a
// connect should use. The in-process room server only records them.
package com.twilio.video;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class IceOptions {

    final Set<IceServer> iceServers;
    final IceTransportPolicy iceTransportPolicy;

    private IceOptions(Builder builder) {
        this.iceServers = Collections.unmodifiableSet(new LinkedHashSet<IceServer>(builder.iceServers));
        this.iceTransportPolicy = builder.iceTransportPolicy;
    }

    public static class Builder {

        private Set<IceServer> iceServers = Collections.emptySet();
        private IceTransportPolicy iceTransportPolicy = IceTransportPolicy.ALL;

        public Builder() {
        }

        public Builder iceServers(Set<IceServer> iceServers) {
            this.iceServers = iceServers == null ? Collections.<IceServer>emptySet() : iceServers;
            return this;
        }

        public Builder iceTransportPolicy(IceTransportPolicy iceTransportPolicy) {
            this.iceTransportPolicy = iceTransportPolicy == null ? IceTransportPolicy.ALL : iceTransportPolicy;
            return this;
        }

        public IceOptions build() {
            return new IceOptions(this);
        }
    }
}
