/*
 * Carries only whether a payment succeeded, as one isSuccess flag.
 */
package com.solvotra.qudou.entity

class PayCallBack (val isSuccess :Boolean){

}
