/*
 * Bundles two ints with three int arrays, keeping the arrays' references, not copies.
 */
package com.ixlaza.zombiesam;

class touch{
	   int num,act;
	   int[] x,y,id;
	
	public touch(int num,int act,int[] x,int[] y,int[] id){
		this.num=num;
		this.act=act;
		this.x=x;
		this.y=y;
		this.id=id;
	}
}
