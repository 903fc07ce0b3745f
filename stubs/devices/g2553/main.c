/* Example program of the stand-in device profile g2553. */
#include <msp430.h>

int main(void)
{
	WDTCTL = WDTPW | WDTHOLD;
	for (;;) {
		__bis_SR_register(LPM3_bits | GIE);
	}
}
