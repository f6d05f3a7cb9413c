/*
 * Prints one message without a trailing newline and then exits; nothing else runs.
 */
package com.zenvonor.izpack.testing;

public class Test
{

    public Test() {
    }

    public static void main(String[] args) {
        System.out.print("Loaching testing ... ");
    }
}
