import java.io.DataInputStream;
import java.io.IOException;

// A node of the path that opponents follow; a section's nodes come from /sec<N>
public final class Checkpoint
{
    // Nodes of the section in use
    public static Checkpoint[] checkpoints;
    // Branch targets (node indices) of all loaded nodes; branchesUsed is how many are in use
    public static short[] branches = new short[0];
    public static int branchesUsed;
    public static int levelResult;
    private static int spacing = 1;

    public int x;
    public int y;
    public int branchCount;
    public int firstBranch;

    // Unit, in pixels, of the coordinates that load reads
    public static void setSpacing(int s)
    {
        spacing = s;
    }

    public void load(DataInputStream dis) throws IOException
    {
        // Stored coordinates are in units of spacing, which defaults to 1.
        x = dis.readShort() * spacing;
        y = dis.readShort() * spacing;
        branchCount = dis.readByte();
        // This node's targets are branches[firstBranch .. firstBranch + branchCount).
        firstBranch = branchesUsed;
        if (branchesUsed + branchCount > branches.length)
        {
            // Grows with 16 spare slots so most nodes need no copy.
            short[] grown = new short[branchesUsed + branchCount + 16];
            System.arraycopy(branches, 0, grown, 0, branchesUsed);
            branches = grown;
        }
        for (int i = 0; i < branchCount; i++)
        {
            branches[branchesUsed++] = dis.readShort();
        }
    }

    // Puts every node back into the lap that starts at base
    public static void setRange(int lapWidth, int base)
    {
        for (int i = 0; i < checkpoints.length; i++)
        {
            // For x >= 0, lapWidth 1000 and base 1000, x 2350 becomes 1350.
            checkpoints[i].x = checkpoints[i].x % lapWidth + base;
        }
    }

    // The lap after the first one (the alt section came first)
    public static void resetRange(int lapWidth)
    {
        setRange(lapWidth, lapWidth);
    }

    // Moves the whole path one lap on, once a car has passed its last node
    public static void advanceLap(int lapWidth)
    {
        for (int i = 0; i < checkpoints.length; i++)
        {
            checkpoints[i].x += lapWidth;
        }
    }
}
