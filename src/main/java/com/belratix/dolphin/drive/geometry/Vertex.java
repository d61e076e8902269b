/*
 * A mutable three-float point or vector. Methods such as move, the axis rotations, normalize,
 * setLength, snapToGrid and rotateQ change the instance in place, while add, subtract, multiply
 * and crossProduct return new vertices. Callers that must keep a value therefore copy it with
 * make(Vertex) first. It also converts server coordinates by dividing x and z by 120.
 */
package com.belratix.dolphin.drive.geometry;

/**
 * Represents a point in space.
 */
public class Vertex {
    public float x;
    public float y;
    public float z;
    
    public static final int kGamePointDenominator = 2; // x point = 0.5 vertex point
	public static final int kServerPointToGamePointRatio = 120; // server units per game unit
    
    private Vertex() {}
    
    /**
     * A null source leaves all three coordinates at zero.
     */
    private Vertex(Vertex vert) {
    	if (vert != null) {
	        this.x = vert.x;
	        this.y = vert.y;
	        this.z = vert.z;
    	}
    }
    
    private Vertex(float _x, float _y, float _z) {
        this.x = _x;
        this.y = _y;
        this.z = _z;
    }
        
    public static Vertex make(float _x, float _y, float _z) {
        Vertex myVer = Vertex.make();
        myVer.set(_x, _y, _z);
        return myVer;
    }

    /**
     * Unlike the private copy constructor, a null argument here throws, since set reads its
     * fields.
     */
    public static Vertex make(Vertex vert) {
        Vertex myVer = Vertex.make();
        myVer.set(vert);
        return myVer; 
    }
    
    public static Vertex make() {
    	return new Vertex();
    }
    
    public void reset() {
        x = 0;
        y = 0;
        z = 0;
    }
    
    public boolean equals(Vertex vert) {
    	// Coordinates are compared exactly, so a NaN coordinate never matches another instance.
    	return (vert == this) || 
			((vert != null) &&
		     (vert.x == x) &&
		     (vert.y == y) &&
		     (vert.z == z));
    }     
    
    public void set(Vertex vert) {
    	if (this == vert) { // just in case
    		return;
    	}

           this.x = vert.x;
        this.y = vert.y;
        this.z = vert.z;
    }
    
    public void set(float _x, float _y, float _z) {
        this.x = _x;
        this.y = _y;
        this.z = _z;
    }
    
    public float distance(Vertex v2) {
        return (float)Math.sqrt( (x - v2.x) * (x - v2.x) + (y - v2.y) * (y - v2.y) + (z - v2.z) * (z - v2.z) );
    }
    
    public float getLength() {
    	return (float)Math.sqrt(x * x + y * y + z * z);
    }
    
    /**
     * Normalizes first, so (3,4,0) with length 10 becomes (6,8,0); a zero vector stays zero.
     */
    public void setLength(float l) {
    	this.normalize();
    	x *= l;
    	y *= l;
    	z *= l;
    }     
    
    public void normalize() {
 	   float length = getLength();
 	   if (length != 0.0f) {  // avoid dividing by zero!
		    x /= length; 
		    y /= length; 
		    z /= length;
 	   }   	   
    } 
    
    public float dotProduct(Vertex v2)  {
       return x * v2.x + y * v2.y + z * v2.z;
    } 
    
    public Vertex crossProduct(Vertex v2) {
 	   Vertex resVector = Vertex.make();   	   
 	                                        
 	   resVector.x = y * v2.z - z * v2.y;
 	   resVector.y = z * v2.x - x * v2.z;
 	   resVector.z = x * v2.y - y * v2.x;

 	   return resVector;
    } 

    public void move(float mx, float my, float mz) {
 	   this.x += mx;
 	   this.y += my;
 	   this.z += mz;
    }
    
    public void rotateX(float a) {
 	   // Angles are in degrees: rotating (0,1,0) by 90 gives about (0,0,1).
 	   float angle = a * (float)(Math.PI/180);
 	   float y1 = y * (float)Math.cos(angle) - z * (float)Math.sin(angle);
 	   float z1 = y * (float)Math.sin(angle) + z * (float)Math.cos(angle);
 	   y = y1;
 	   z = z1;
    }
    
    public void rotateY(float a) {
	   // Rotating (1,0,0) by 90 gives about (0,0,-1).
	   float angle = a * (float)(Math.PI/180);
	   float x1 = z * (float)Math.sin(angle) + x * (float)Math.cos(angle);
	   float z1 = z * (float)Math.cos(angle) - x * (float)Math.sin(angle);
	   x = x1;
	   z = z1;
    }
    
    public void rotateZ(float a) {
	   float angle = a * (float)(Math.PI/180);
 	   // Rotating (1,0,0) by 90 gives about (0,-1,0).
 	   float x1 = y * (float)Math.sin(angle) + x * (float)Math.cos(angle);
 	   float y1 = y * (float)Math.cos(angle) - x * (float)Math.sin(angle);
 	   x = x1;
 	   y = y1;
    }
    
    float angle3DBetweenUsAnd(Vertex v2) {
               float dotProduct = dotProduct(v2);
               float vectorsMagnitude = getLength() * v2.getLength();               
        float angle = (float)Math.acos( dotProduct / vectorsMagnitude );
        // NaN comes from a zero-length vector (0/0) or a cosine pushed past 1 by rounding, and is
        // reported as 0.
        if (Float.isNaN(angle)) {
                       return 0.0f;
               }
               return angle;
    }
    
    float angle2DBetweenUsAnd(Vertex v2) {
               // Same formula as angle3DBetweenUsAnd but without the NaN check, so a zero-length
               // vector yields NaN.
               return (float)Math.acos( dotProduct(v2) / (getLength() * v2.getLength()) );
    }
    
    public static Vertex serverPointToVertex(int _x, int _z) {
    	Vertex vertex = Vertex.make();
    	vertex.setWithServerPoint(_x, 0, _z);
    	return vertex;
    }
    
    public void setWithServerPoint(float _x, float _y, float _z) {
    	// Float division: server (240, 0, -360) becomes (2, 0, -3), and y is kept as given.
    	x = _x / kServerPointToGamePointRatio; 
    	y = _y;
    	z = _z / kServerPointToGamePointRatio;
    }
    
    public void snapToGrid() {
    	snapToGrid(kGamePointDenominator, kGamePointDenominator);
    }
    
    public void snapToGrid(int xD, int zD) {
    	// A zero or negative division count leaves the vertex unchanged.
    	if (xD <= 0 || zD <= 0) {
    		return;
    	}
    
		// Positive values are truncated and negatives floored, so both round down: with 2
		// divisions 1.7 becomes 1.5 and -0.3 becomes -0.5.
		if (x >= 0) {
	        x = (float)(int)(x * xD) / xD;
		}
		else {
	        x = (float)(int)Math.floor(x * xD) / xD;
		}
		if (z >= 0) {
	        z = (float)(int)(z * zD) / zD;
		}
		else {
	        z = (float)Math.floor(z * zD) / zD;
		}
    }
    
    // ax, ay, az refer to rotations along each of the axis
    public void rotateQ(float ax, float ay, float az) {
        // Builds a quaternion from the normalized copy with angle 0, multiplies it by one
        // quaternion per axis built from that axis and the negated angle, normalizes the product,
        // and uses elements 0-2, 4-6 and 8-10 of its matrix as a 3x3 transform on the unnormalized
        // coordinates.
        Vertex v = Vertex.make(this);
        v.normalize();

        Quaternion q1 = new Quaternion();
        q1.create( v.x,v.y,v.z, /* angle =*/0 );

        Quaternion[] q = new Quaternion[3];
        float[][] values = { { 1, 0, 0, -ax }, { 0, 1, 0, -ay }, { 0, 0, 1, -az } };
        int i;
        for (i=0; i < q.length; i++) {
        	q[i] = new Quaternion(values[i]);
        }
        
        Quaternion temp = new Quaternion( );
        temp.multiply(q1,q[0]);
        temp.multiply(temp,q[1]);
        temp.multiply(temp,q[2]);
        temp.normalize();
        
        Matrix4x4 m = temp.createMatrix();
        Vertex r = Vertex.make();
        // All three results read the old x, y and z, which is why they go into r before being
        // copied back.
        r.x = x * m.data[0] + y * m.data[4] + z * m.data[8];
        r.y = x * m.data[1] + y * m.data[5] + z * m.data[9];
        r.z = x * m.data[2] + y * m.data[6] + z * m.data[10];
        
        x = r.x;
        y = r.y;
        z = r.z;
    }
  
    public Vertex subtract(Vertex a) {
    	return new Vertex(x - a.x, y - a.y, z - a.z);
    }

	public Vertex add(Vertex a) {
    	return new Vertex(x + a.x, y + a.y, z + a.z);
	}
	
	public Vertex  multiply(float a) {
        Vertex r = Vertex.make();
        r.x = x * a;
        r.y = y * a;
        r.z = z * a;
        return r;
	}

    
    public String toString() {
    	return "(" + x + "," + y + "," + z + ")";
    }   
}
