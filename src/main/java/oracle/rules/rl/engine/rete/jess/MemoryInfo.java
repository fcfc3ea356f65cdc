/*
 * Scans the first tstsz tests for a Test2Simple whose getTest() is true and whose left and right
 * indices are both set, swaps it into position 0 of the caller's array, and records its slots and
 * token index. With no match the fields keep -1, -1, 0 and false.
 */
package oracle.rules.rl.engine.rete.jess;

class MemoryInfo
{
  int rightSlot = -1;
  int leftSlot = -1;
  int tokenIndex = 0;
  boolean blessed = false;
  
  MemoryInfo(TestBase[] tests, int tstsz)
  {
    for (int i = 0; i < tstsz; i++)
    {
      TestBase iter = tests[i];
      if ((iter instanceof Test2Simple))
      {
        Test2Simple tt = (Test2Simple) iter;
        if ((tt.getTest()) &&
            (tt.getRightIndex() != -1) &&
            (tt.getLeftIndex() != -1))
        {
          if (i > 0)
          {
          TestBase tmp = tests[0];
          tests[0] = tt;
          tests[i] = tmp;
        }
        
        rightSlot = tt.getRightIndex();
        tokenIndex = tt.getTokenIndex();
        leftSlot = tt.getLeftIndex();
        blessed = true;
        break;
      }
    }
    }
  }
}
