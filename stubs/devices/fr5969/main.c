/* Example program of the stand-in device profile fr5969 (its symbol map names these lines). */
#include <msp430.h>

unsigned int adc_read(void);
unsigned int __mspabi_mpyi(unsigned int a, unsigned int b);
void sleep(void);

volatile unsigned int result;

int main(void)
{
	WDTCTL = WDTPW | WDTHOLD;
	PM5CTL0 &= ~LOCKLPM5;
	for (;;) {
		unsigned int i;
		for (i = 0; i < 4; i++) {
			P1OUT ^= BIT0;
		}
		result = __mspabi_mpyi(adc_read(), 3);
		UCA0TXBUF = result;
		sleep();
	}
	return 0;
}

unsigned int adc_read(void)
{
	ADC12CTL0 |= ADC12ENC | ADC12SC;
	while (ADC12CTL1 & ADC12BUSY) {
		;
	}
	return ADC12MEM0;
}

unsigned int __mspabi_mpyi(unsigned int a, unsigned int b)
{
	return a * b;
}

void sleep(void)
{
	TA0CCR0 = 2000;
	__bis_SR_register(LPM3_bits | GIE);
}
