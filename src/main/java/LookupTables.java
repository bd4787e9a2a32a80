public interface LookupTables {
  int[] stageIds = { 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 49, 50, 101, 102, 103, 104, 105,
      106, 107, 108, 109, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211 };
  int[][] mapBounds = { { -12269, -22433, 13598, 18946 }, { -10258, -17590, 16481, 25089 },
      { -13006, -20531, 18188, 29463 }, { -6059, -12044, 9181, 12362 }, { -8180, -15286, 11310, 15993 },
      { -9592, -18104, 13207, 18278 } };
  int[] TEXTURE_IDS = { 1, 8, 10, 12, 22, 24, 28, 38, 45, 51 };
  /**
   * One flag per row of the six-row tables above; only the last row is set. An array, not a
   * static interface method: CLDC class files cannot hold one.
   */
  boolean[] starFields = { false, false, false, false, false, true };
  int[] sparkSets = { 0, 0, 0, 1, 1, 1 };
  int[] backgrounds = { 0, 0, 0, 1, 1, 1 };
  int[][] cupRounds = { { 1, 0, 3, 0 }, { 1, 1, 3, 1 }, { 2, 2, 2, 2 }, { 2, 3, 2, 1 }, { 3, 4, 3, 2 }, { 3, 5, 2, 2 } };
  int[] trackLoadSteps = { 20, 20, 20, 9, 9, 12 };
}
