// Stand-in written for this project from its callers: the decoded samples of one record.
package edu.iris.dmc.seedcodec;

public class DecompressedData {

    public DecompressedData(int[] samples) {
        this.samples = samples;
    }

    public int[] getAsInt() {
        return samples;
    }

    private int[] samples;
}
