// Stand-in for the platform scheduler's recovery service: a callback tells it a run is done.
package com.ericsson.cms.scheduler;

public interface IRecoveryService {

    /**
     * Records the run the callback was given as done.
     */
    void markDone();
}
