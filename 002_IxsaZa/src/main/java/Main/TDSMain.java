package Main;

public class TDSMain
{
    public static TDSCentrale cu;

    //--------------------------------------------
    // Main Entry
    //--------------------------------------------

    public static void main(String[] args)
    {
        System.out.println("MICROS + starting up...");
        // cu is assigned before StartUp because device constructors read TDSMain.cu, for example
        // cpu and mBackUp.
        cu = new TDSCentrale();

        // Read config files (if any) and build devices
        cu.StartUp();

        // Repeat forever
        while (true)
        {
            // Make a beep for the start
            if (!cu.PCDebug)
                cu.mIOCommands.Beep(100);
            // initialize the devices (send the messages to others)
            cu.Initialize();
            // Send another beep only if we are on CPU-board
            if (!cu.PCDebug)
                cu.mIOCommands.Beep(100);
            // When Run returns, the loop beeps and initializes the devices again.
            cu.Run();
        }
    }
}
