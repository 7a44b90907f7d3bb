/*
 * Entry activity that adds nothing to ChartboostActivity's behavior.
 */
package com.Lanberia.Moorhuhn;

public class Main extends ChartboostActivity {
}
