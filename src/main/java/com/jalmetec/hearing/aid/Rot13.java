/*
 * Rotates each ASCII letter 13 places within its own case and copies every other character
 * unchanged, so applying it twice returns the input.
 */
package com.jalmetec.hearing.aid;

/**
 * Simple rot13 implementation.
 */
public class Rot13 {

    public static String rot13(String stringToDecode){
        int i = 0;
        char byteToDecode[] = stringToDecode.toCharArray();
        for(i=0;i<byteToDecode.length;i++){
            if((byteToDecode[i] >= 'a') && (byteToDecode[i] <= 'z')){
                // a to m move forward and n to z move back, so 'c' becomes 'p' and 'p' becomes
                // 'c'.
                if(byteToDecode[i] <= 'm'){
                    byteToDecode[i]+=13;
                }else{ 
                    byteToDecode[i]-=13;
                }

            }else if((byteToDecode[i] >='A') && (byteToDecode[i] <= 'Z')){
                if(byteToDecode[i] <= 'M'){
                    byteToDecode[i]+=13;
                }else{
                    byteToDecode[i]-=13;
                }
            }
        }
        return (new String(byteToDecode));
    }
}
