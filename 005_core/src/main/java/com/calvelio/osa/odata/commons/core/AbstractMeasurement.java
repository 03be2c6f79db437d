/*
 * Timing hooks controlled by one flag fixed at construction. Each protected timer method forwards
 * to its abstract watch counterpart only when measurement is on. Subclasses can therefore call
 * them unconditionally and do no timing work when it is off.
 */
package com.calvelio.osa.odata.commons.core;

import com.calvelio.osa.commons.utils.OsaTimer;

public abstract class AbstractMeasurement {

    private boolean isMeasurement;

    protected abstract void startMainWatch(String mainTask);

    protected abstract void startWatch(String currentTask);

    protected abstract void stopWatch();

    protected abstract void initWatch(OsaTimer watch);

    protected abstract void printWatchResults();

    protected abstract void copyTasks();

    /**
     * The Boolean is unboxed into the primitive field, so passing null throws NullPointerException
     * here.
     */
    protected AbstractMeasurement(Boolean isMeasurement) {
        this.isMeasurement = isMeasurement;
    }

    /**
     * startMainTask, startTimer, stopTimer, initTimer and printTimerResults follow the same
     * pattern; copyTasks has no gated wrapper in this class.
     */
    protected void startMainTask(String mainTask) {
        if (isMeasurement) {
            startMainWatch(mainTask);
        }
    }

    protected void startTimer(String currentTask) {
        if (isMeasurement) {
            startWatch(currentTask);
        }
    }

    protected void stopTimer() {
        if (isMeasurement) {
            stopWatch();
        }
    }

    protected void initTimer(OsaTimer watch) {
        if (isMeasurement) {
            initWatch(watch);
        }
    }

    protected void printTimerResults() {
        if (isMeasurement) {
            printWatchResults();
        }
    }

}
