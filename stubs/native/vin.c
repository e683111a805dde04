/*
 * Stand-in for libvin.so, the maker's library that reads the VIN from the vehicle, loaded by libjnivin.so.
 * The simulated vehicle answers with a fixed 17-character VIN whose check digit (9th character) is valid;
 * a scan stopped before the answer yields no VIN.
 */
#include <string.h>

#define VEHICLE_VIN "1M8GDM9AXKP042788"

int VinScan(char *vin, int size, volatile int *stop) {
    if ((stop && *stop) || size <= (int) strlen(VEHICLE_VIN)) return 0;
    strcpy(vin, VEHICLE_VIN);
    return (int) strlen(vin);
}
