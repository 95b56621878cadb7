/**
 * Does the loading behind the loading screen (15), then shows the screen that was asked for.
 */
final class LoaderThread extends Thread
{
    private MemEngine ref;

    public LoaderThread(MemEngine parent)
    {
        ref = parent;
    }

    public void run()
    {
        // The busy flag stays set for the whole load and is cleared only after the bar is full.
        MemEngine.setBusy(true);
        MemEngine.setBarValue(0);
        // Screen 13 needs one bar step: stage 200 resets elapsed time and moves to 201, any other
        // stage is re-applied, then the timer starts.
        if(MemEngine.nextScreen == 13)
        {
            MemEngine.setBarMax(1);
            if(ref.stage == 200)
            {
                MemEngine.elapsedTime = 0L;
                ref.setStage(201);
            } else
            {
                ref.setStage(ref.stage);
            }
            ref.startTimer();
        } else
        {
            // Three increments here plus the final one after the branch fill the four steps.
            MemEngine.setBarMax(4);
            ref.sizes = new short[19][2];
            ref.loadMiscImages();
            MemEngine.incBarValue();
            ref.cellVariants = ref.countImages("cell_");
            ref.bgCount = ref.countImages("bg_");
            MemEngine.incBarValue();
            ref.computeLayout();
            MemEngine.incBarValue();
            ref.newGame();
        }
        MemEngine.incBarValue();
        MemEngine.loading = false;
        MemEngine.setBusy(false);
        // The screen changes only after loading and busy are cleared.
        ref.setScreen(MemEngine.nextScreen);
    }
}
