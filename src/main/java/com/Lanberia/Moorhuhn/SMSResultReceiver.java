/*
 * Type of CLevel.smsReceiver, which nothing sets; the code uses it only as a type.
 */
package com.Lanberia.Moorhuhn;

public class SMSResultReceiver {
}
