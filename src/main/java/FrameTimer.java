public final class FrameTimer {
    // averaged frame time in milliseconds
    int frameTime;
    
    //The last time value that we "ticked" on
    private long lastTime;
    
    public FrameTimer() {
        frameTime = 0;
        lastTime = System.currentTimeMillis();
    }
    
    /** Calling tick will calculate the time since last updated
     * and update the frame time
     *  */
    public final void tick() {
        long currTime = System.currentTimeMillis();
        //Calculate the current frame time and store an average of it's
        //recent values to smooth out any large spikes
        frameTime = (int)(frameTime + (currTime - lastTime)) / 2;
        lastTime = currTime;
    }
}
