/*
 * Tracks one session's outstanding-request state and its data-flow switch for threads that share
 * it. A requester enters a wait state with changeState, sends its request, then blocks in
 * waitForClear. The thread that receives the reply calls notifyStateResponse, which counts replies
 * down, parks the reply data in a per-state slot and returns the machine to RUN. Only one wait
 * state can be active at a time, so a second requester blocks in changeState until the machine is
 * back in RUN. Every wait runs as one-second rounds on a lock, bounded by the constructor's
 * timeout, and throws IllegalStateException if its condition never holds.
 */
package org.pelrenor.jms.base;

public final class SessionStateMachine {
    public final static int DATA_STOP = 0;
    public final static int DATA_START = 1;


    /**
     * RUN is the idle state; states 1 to 9 each mark a request that is waiting for a response
     * through notifyStateResponse.
     */
    public final static int RUN = 0;
    public final static int SEND_WAIT = 1;

    public final static int ACK_WAIT = 2;
    public final static int MULTI_ACK_WAIT = 3;
    public final static int TEMP_DEST_WAIT = 4;
    public final static int REG_WAIT = 5;
    public final static int DEREG_WAIT = 6;
    public final static int VAL_DEST_WAIT = 7;
    public final static int REM_DURABLE_WAIT = 8;
    public final static int COMMIT_WAIT = 9;


    /**
     * CLOSED is final: once it is set, changeState (other than to CLOSED), waitForClear and
     * lockStateClose throw.
     */
    public final static int CLOSED = 10;
    /**
     * Equals CLOSED, so the slot array covers indices 0 to 9, which is every state except CLOSED.
     */
    public final static int NUM_STATES = CLOSED;

    /**
     * Number of notifyStateResponse calls still needed before the current wait state ends;
     * changeState sets it from its counter argument.
     */
    private int _stateCounter = 0;

    private int _state;
    private int _dataFlow;


    /**
     * True while any lockStateClose is unmatched; preClose waits for it to clear.
     */
    private boolean _preventStateClose = false;
    /**
     * Set by lockDataFlow, and enableDataFlow and disableDataFlow wait while it is true. It is a
     * flag rather than a count, so one unlockDataFlow releases any number of locks.
     */
    private boolean _preventDataFlowChange = false;
    /**
     * Unmatched lockStateClose calls; _preventStateClose is cleared only when this drops to zero.
     */
    private int _stateCloseLockCount = 0;



    /**
     * Reply data per wait state. The last notifyStateResponse of a wait fills it, and waitForClear
     * or clearState empties it.
     */
    private final SessionStateData [] _stateData = new SessionStateData[NUM_STATES];

    /**
     * Guards _state, _stateCounter, _stateData and the close-lock fields; _dataFlowLock guards
     * _dataFlow and _preventDataFlowChange.
     */
    private final Object _stateLock = new Object();
    private final Object _dataFlowLock = new Object();

    private final int _waitTime;
    /**
     * Length of one wait round in milliseconds.
     */
    private final int WAIT_TIME = 1000;
    /**
     * Rounds each wait may take, so a wait lasts about WAIT_LOOP seconds.
     */
    private final int WAIT_LOOP;




    /**
     * wait is the timeout in seconds, and values below 1 fall back to one second. For wait = 5,
     * _waitTime = 5000 and WAIT_LOOP = 5000 / 1000 = 5 rounds of 1000 ms. For wait = 0, _waitTime
     * = 1000 and WAIT_LOOP = 1.
     */
    public SessionStateMachine(int wait) {
        _state = RUN;
        _dataFlow = DATA_STOP;

        if (wait >= 1) {
            _waitTime = wait * 1000;
        } else {
            _waitTime = WAIT_TIME;
        }

        WAIT_LOOP = _waitTime / WAIT_TIME;
    }

    public boolean isState(int state) {
        return (_state == state);
    }

    public boolean isDataFlow() {
        return (_dataFlow == DATA_START);
    }


    /**
     * Exposes the monitors so callers can synchronize or wait on them. Every data-flow change and
     * state change calls notifyAll on the matching lock.
     */
    public Object getDataFlowLock() {
        return _dataFlowLock;
    }

    public Object getStateLock() {
        return _stateLock;
    }

    public int getState() {
        return _state;
    }

    public String getStateName() {
        return getStateName(_state);
    }

    /**
     * RUN and CLOSED never await responses, so they are rejected before the lock is taken.
     */
    public void notifyStateResponse(int state, SessionStateData data) throws javax.jms.IllegalStateException {
        if ((state == RUN) || (state == CLOSED)) {
            throw new javax.jms.IllegalStateException("Cannot receive response for state: " + getStateName(state));
        }

        synchronized (_stateLock) {
            // While a multi-acknowledge wait is active, plain ACK_WAIT responses count toward it.
            if ((_state == MULTI_ACK_WAIT) && (state == ACK_WAIT)) {
                state = MULTI_ACK_WAIT;
            }

            if (_state != state) {
                throw new javax.jms.IllegalStateException("Illegal state response - not in state: " + getStateName(state));
            }

            // A full slot means the previous reply was never collected by waitForClear, so the new
            // one is refused instead of overwriting it.
            if (_stateData[state] != null) {
                throw new javax.jms.IllegalStateException("State data is not cleared - can't notify: " + getStateName(state));
            }

            // Only the response that brings the counter to zero or below ends the wait and stores
            // its data. Example: after changeState(MULTI_ACK_WAIT, 3), three ACK_WAIT responses
            // take the counter to 2, 1 and 0, and only the third fills the slot and returns the
            // machine to RUN.
            --_stateCounter;

            if (_stateCounter <= 0) {
                _state = RUN;
                _stateData[state] = data;

                // Wakes the thread blocked in waitForClear and any requester waiting in
                // changeState for RUN.
                _stateLock.notifyAll();
            }
        } // synchronized
    }

    public void changeState(int state) throws javax.jms.IllegalStateException {
        changeState(state, 1);
    }

    /**
     * Asking for RUN or CLOSED when already there does nothing, but asking for the wait state that
     * is already active throws. A closed machine refuses every other request.
     */
    public void changeState(int state, int counter) throws javax.jms.IllegalStateException {
        synchronized (_stateLock) {
            if ((state == CLOSED) || (state == RUN)) {
                if (state == _state) {
                    return;
                }
            } else if (state == _state) {
                throw new javax.jms.IllegalStateException("Session is already in state: " + getStateName());
            }


            if (_state == CLOSED) {
                throw new javax.jms.IllegalStateException("Session is closed.");
            }

            switch (state) {
                case CLOSED:
                    close();
                    break;
                case RUN:
                    // This branch does not set RUN itself. It only waits, releasing _stateLock
                    // during each round, until notifyStateResponse or clearState returns the
                    // machine to RUN.
                    int loop = WAIT_LOOP;
                    for (int i = 0; i < loop; i++) {
                        if (_state == RUN) {
                            break;
                        }

                        try {
                            // Interrupts and early wake-ups from notifyAll are swallowed and still
                            // use up a round, so the total wait can be shorter than WAIT_LOOP
                            // seconds.
                            _stateLock.wait(WAIT_TIME);
                        } catch (Exception e) { }
                    }

                    if (_state != RUN) {
                        throw new javax.jms.IllegalStateException("Session state settings prevent state change");
                    }
                    break;
                default:
                    // Waits for any other active request to finish before taking over the single
                    // state field.
                    loop = WAIT_LOOP;
                    for (int i = 0; i < loop; i++) {
                        if (_state == RUN) {
                            break;
                        }

                        try {
                            _stateLock.wait(WAIT_TIME);
                        } catch (Exception e) { }
                    }

                    if (_state != RUN) {
                        throw new javax.jms.IllegalStateException("Session state settings prevent state change");
                    }

                    // The counter is set while the lock is still held, so woken threads cannot see
                    // the new state together with the old counter.
                    _state = state;
                    _stateLock.notifyAll();

                    _stateCounter = counter;
                    break;

            }
        }
    }

    /**
     * Abandons a wait: it returns to RUN, drops any parked data and wakes waiters, ignoring the
     * response counter.
     */
    public void clearState(int state) throws javax.jms.IllegalStateException {
        synchronized (_stateLock) {
            if (_state != state) {
                throw new javax.jms.IllegalStateException("Illegal state clear - not in " + getStateName(state));
            }

            _state = RUN;
            _stateData[state] = null;
            _stateLock.notifyAll();
        }
    }


    /**
     * Blocks until the machine leaves the given wait state, then hands over that state's slot and
     * empties it so the next response for the state can be stored.
     */
    public SessionStateData waitForClear(int state) throws javax.jms.IllegalStateException {
        synchronized (_stateLock) {
            if (_state == CLOSED) {
                throw new javax.jms.IllegalStateException("Illegale state wait - session is closed");
            }

            int loop = WAIT_LOOP;
            // Multi-acknowledge waits get twice the rounds: with wait = 5 that is 10 rounds, about
            // 10 seconds.
            if (state == MULTI_ACK_WAIT) {
                loop *= 2;
            }

            for (int i = 0; i < loop; i++) {
                if (_state != state) {
                    break;
                }

                try {
                    _stateLock.wait(WAIT_TIME);
                } catch (Exception e) { }
            }

            // On timeout the state is cleared before throwing, so the machine is back in RUN and
            // later requests are not blocked by the abandoned one.
            if (_state == state) {
                clearState(state);

                throw new javax.jms.IllegalStateException("Timeout waiting for state: " + getStateName(state));
            }

            // The state ended without a stored reply, for example because another thread called
            // clearState.
            if (_stateData[state] == null) {
                throw new javax.jms.IllegalStateException("Illegal state wait - not in state: " + getStateName(state));
            }

            SessionStateData data = _stateData[state];
            _stateData[state] = null; // remove data information

            return data;
        } // synchronized
    }

    public void enableDataFlow() throws javax.jms.IllegalStateException {
        // This check runs without the lock. It is repeated under the lock because another thread
        // may have started the flow in between.
        if (_dataFlow == DATA_START) {
            return;
        }

        synchronized (_dataFlowLock) {
            if (_dataFlow == DATA_START) {
                return;
            }

            int loop = WAIT_LOOP;
            for (int i = 0; i < loop; i++) {
                if (!_preventDataFlowChange) {
                    break;
                }

                try {
                    _dataFlowLock.wait(WAIT_TIME);
                } catch (Exception e) { }
            }

            // Still locked after every round, so the flow is left unchanged.
            if (_preventDataFlowChange) {
                throw new javax.jms.IllegalStateException("Session state settings prevent data flow change");
            }

            _dataFlow = DATA_START;
            _dataFlowLock.notifyAll();
        }
    }





    public void disableDataFlow() throws javax.jms.IllegalStateException {
        if (_dataFlow == DATA_STOP) {
            return;
        }

        synchronized (_dataFlowLock) {
            if (_dataFlow == DATA_STOP) {
                return;
            }

            int loop = WAIT_LOOP;
            for (int i = 0; i < loop; i++) {
                if (!_preventDataFlowChange) {
                    break;
                }

                try {
                    _dataFlowLock.wait(WAIT_TIME);
                } catch (Exception e) { }
            }

            if (_preventDataFlowChange) {
                throw new javax.jms.IllegalStateException("Session state settings prevent data flow change");
            }

            _dataFlow = DATA_STOP;
            _dataFlowLock.notifyAll();
        }
    }

    public void lockDataFlow() throws javax.jms.IllegalStateException {
        synchronized (_dataFlowLock) {
            // The wake-up makes waiters in enableDataFlow or disableDataFlow re-check; they see
            // the flag set and keep waiting.
            _preventDataFlowChange = true;
            _dataFlowLock.notifyAll();
        }
    }

    public void unlockDataFlow() {
        synchronized (_dataFlowLock) {
            _preventDataFlowChange = false;
            _dataFlowLock.notifyAll();
        }
    }

    public void lockStateClose() throws javax.jms.IllegalStateException {
        synchronized (_stateLock) {
            // The count rises before the closed check, so it stays raised even when this call
            // throws.
            ++_stateCloseLockCount;

            if (_state == CLOSED) {
                throw new javax.jms.IllegalStateException("Session is closed");
            }

            _preventStateClose = true;
        }
    }

    public void unlockStateClose() {
        synchronized (_stateLock) {
            --_stateCloseLockCount;
            // Extra unlocks clamp the count at zero. Example: two locks give 2. The first unlock
            // leaves 1 and closing stays blocked. The second reaches 0, clears the flag and wakes
            // preClose.
            if (_stateCloseLockCount <= 0) {
                if (_stateCloseLockCount < 0) {
                    _stateCloseLockCount = 0;
                }

                _preventStateClose = false;
                _stateLock.notifyAll();
            }
        }
    }



    /**
     * Waits until no request is active and no close lock is held. It returns at once if the
     * machine is already closed.
     */
    public void preClose() throws javax.jms.IllegalStateException {
        synchronized (_stateLock) {
            if (_state == CLOSED) {
                return;
            }

            int loop = WAIT_LOOP;
            for (int i = 0; i < loop; i++) {
                if ((_state == RUN) && (!_preventStateClose)) {
                    break;
                }

                try {
                    _stateLock.wait(WAIT_TIME);
                } catch (Exception e) { }
            }

            if ((_state != RUN) || (_preventStateClose)) {
                throw new javax.jms.IllegalStateException("Session state settings prevent closure");
            }
        }
    }


    public void close() throws javax.jms.IllegalStateException {
        // _stateLock stays held from preClose's return to the assignment, so no request can start
        // in between. preClose re-enters the same monitor, which Java allows.
        synchronized (_stateLock) {
            preClose();
            _state = CLOSED;
            _stateLock.notifyAll();

        }
    }

    /**
     * Returns "unknown-state" for any value outside 0 to 10.
     */
    public static String getStateName(int state) {
        switch (state) {
            case RUN:
                return "RUN";
            case SEND_WAIT:
                return "SEND_WAIT";
            case ACK_WAIT:
                return "ACK_WAIT";
            case MULTI_ACK_WAIT:
                return "MULTI_ACK_WAIT";
            case TEMP_DEST_WAIT:
                return "TEMP_DEST_WAIT";
            case REG_WAIT:
                return "REG_WAIT";
            case DEREG_WAIT:
                return "DEREG_WAIT";
            case VAL_DEST_WAIT:
                return "VAL_DEST_WAIT";
            case COMMIT_WAIT:
                return "COMMIT_WAIT";
            case REM_DURABLE_WAIT:
                return "REM_DURABLE_WAIT";
            case CLOSED:
                return "CLOSED";
            default:
                break;
        }
        return "unknown-state";
    }
}
