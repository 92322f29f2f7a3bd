package rm.com.audiowave;

public final class R {
    private R() {}

    public static final class attr {
        public static final int animateExpansion = 2130968639;
        public static final int chunkHeight = 2130968812;
        public static final int chunkRadius = 2130968813;
        public static final int chunkSpacing = 2130968814;
        public static final int chunkWidth = 2130968815;
        public static final int minChunkHeight = 2130969445;
        public static final int progress = 2130969601;
        public static final int touchable = 2130969927;
        public static final int waveColor = 2130969977;

        private attr() {}
    }

    public static final class styleable {
        public static final int AudioWaveView_animateExpansion = 0;
        public static final int AudioWaveView_chunkHeight = 1;
        public static final int AudioWaveView_chunkRadius = 2;
        public static final int AudioWaveView_chunkSpacing = 3;
        public static final int AudioWaveView_chunkWidth = 4;
        public static final int AudioWaveView_minChunkHeight = 5;
        public static final int AudioWaveView_progress = 6;
        public static final int AudioWaveView_touchable = 7;
        public static final int AudioWaveView_waveColor = 8;
        public static final int[] AudioWaveView = new int[]{
            2130968639,
            2130968812,
            2130968813,
            2130968814,
            2130968815,
            2130969445,
            2130969601,
            2130969927,
            2130969977
        };

        private styleable() {}
    }
}
