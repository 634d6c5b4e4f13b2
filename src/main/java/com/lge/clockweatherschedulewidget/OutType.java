/*
 * Lists eight output kinds, from EOutNone to EFailure.
 */
package com.lge.clockweatherschedulewidget;

enum OutType
{
    EOutNone,
    EUnits,
    ELocal,
    ECurrent,
    EPlanets,
    EMoon,
    EForecast,
    EFailure,
}
