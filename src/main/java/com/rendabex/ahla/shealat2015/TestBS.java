/*
 * Prints, for sessions 1 to 199, whether each falls in B or S. The first IB sessions are B and the
 * next IS are S; after that, a cycle of B sessions of B followed by S sessions of S repeats to the
 * end.
 */
package com.rendabex.ahla.shealat2015;

public class TestBS {



    public static void main (String[] args){

        int IB = 2;
        int IS = 2;
        int B = 2;
        int S = 6;


        for (int nbSession=1; nbSession <200;nbSession++) {


            int I = IB + IS;
            int cycleDuration = B + S;


            boolean res;
            // With IB = 2 and IS = 2, sessions 1 and 2 print B and sessions 3 and 4 print S.
            if (nbSession <= IB)
                res =  false;
            else if (nbSession > IB && nbSession <= I)
                res = true;
            else {

                // Session I+1 = 5 starts a cycle: 5 and 6 give B, 7 to 12 give S, and 13 starts
                // again.
                int positionInCycle = (nbSession - I - 1) % cycleDuration;

                if (positionInCycle < B) {
                    // Durant la breton
                    res = false;
                } else {
                    res = true;
                }
            }

            if (res) {
                System.out.println("Session : " + nbSession + " ================> S");
            } else {
                System.out.println("Session : " + nbSession + " ===> B");
            }
        }
    }

}
