/*
 * Registers a moving 8-bit grayscale image onto a reference image, using matched point selections,
 * as an ImageJ plugin. run calls imagesDialog, typeCheck, getCoordinates and solveProblem in that
 * order and stops at the first one that returns false. Each step fills fields that the next one
 * reads: the image and processor arrays, then the point coordinates and bounding offsets, then the
 * six coefficients t11 to t23. solveProblem builds two 3x4 augmented systems in a Simple_Matrix
 * and reduces them with Jordan. run then maps every reference pixel into the moving image and
 * copies the nearest moving pixel into a new black image.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.NewImage;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

public class Point_Based_Affine implements PlugIn {

    /**
     * Index 0 holds the reference image and index 1 the moving image, in the order imagesDialog
     * reads its two choices; ip holds their processors at the same indices.
     */
    ImagePlus image[] = new ImagePlus[2];
    ImageProcessor ip[] = new ImageProcessor[2];

    int refnop;
    int movnop;
    /**
     * The code adds the matching bounding-box corner (refbx/refby or movbx/movby) to these values,
     * so they are treated as offsets from that corner.
     */
    int refxcoords[], refycoords[];
    int movxcoords[], movycoords[];
    int refbx, refby, movbx, movby;
    /**
     * The coefficients map a reference pixel (x,y) to x' = t11*x + t12*y + t13 and y' = t21*x +
     * t22*y + t23 in the moving image.
     */
    double t11, t12, t13, t21, t22, t23;
    int width, height;
    byte[] moving_pixels;
    byte[] out_pixels;

    // Matrix is stored in the form of double array
    // user has to set the dimensions and has to manipulate matrix elements using
    // methods provided 
    
    public class Simple_Matrix {

        public int rows;
        public int columns;

        /**
         * Elements are stored row by row, so (r,c) sits at r*columns+c; in a 3x4 matrix, (2,3) is
         * index 11.
         */
        double mtx[];

        Simple_Matrix(int row, int col) {
            mtx = new double[row*col];
            rows = row;
            columns = col;
        }

        double getElement(int row, int col) {
            return mtx[row * columns + col];
        }

        void setElement(int row, int col, double value) {
            mtx[row * columns + col] = value;
        }

        void show()
        {
            // Builds one text line per row, with elements separated by spaces, and shows it in an
            // ImageJ message dialog.
            String temp = "";
            for(int i=0;i< rows; i++)
            {
                for(int j = 0;j<columns;j++)
                {
                    temp +=  getElement(i, j);
                    temp+=" ";
                }
                temp+="\n";
            }
            IJ.showMessage(temp);
        }
    }

    /**
     * Performs Gauss-Jordan elimination to bring a matrix to reduced row echelon form.
     * 
     * @param    smtx Reference to matrix of doubles.
     * @return   1 for successful conversion, 0 if no nonzero pivot was found
     */
    private int Jordan(Simple_Matrix smtx) {
        double temp;
        // The outer loop runs once per row, so it needs at least as many columns as rows; any
        // extra columns, such as the augmented one, are carried along.
        for (int i = 0; i < smtx.rows; ++i) {
            temp = smtx.getElement(i, i);

            // Only an exact zero counts as a missing pivot. The search looks only at rows below i,
            // and if one is found the whole row is swapped into place.
            if (temp == 0) {
                int j = i + 1;
                while (j < smtx.rows && smtx.getElement(j, i) == 0) {
                    ++j;
                }

                if (j == smtx.rows) {
                    return 0;
                }

                for (int k = 0; k < smtx.columns; ++k) {
                    temp = smtx.getElement(i, k);
                    smtx.setElement(i, k, smtx.getElement(j, k));
                    smtx.setElement(j, k, temp);
                }

                temp = smtx.getElement(i, i);
            }

            // The pivot is set to 1 directly rather than divided. Columns left of i in this row
            // are already zero, so only columns right of i need scaling.
            smtx.setElement(i, i, 1);

            for (int k = i + 1; k < smtx.columns; ++k) {
                smtx.setElement(i, k, smtx.getElement(i, k) / temp);
            }

            // Clears column i in every other row, both above and below. After the last pivot, the
            // left block is the identity and the last column holds the solution.
            for (int j = 0; j < smtx.rows; ++j) {
                if (j != i) {
                    temp = smtx.getElement(j, i);
                    smtx.setElement(j, i, 0);
                    for (int k = i + 1; k < smtx.columns; ++k) {
                        smtx.setElement(j, k, smtx.getElement(j, k) - temp * smtx.getElement(i, k));
                    }
                }
            }
        }
        return 1;
    }

    public void run(String arg) {

        if (!imagesDialog()) // asks for the reference and moving images
        {
            return;
        }
        
        if(!typeCheck())
        {
            return;   
        }
        if(!getCoordinates())
        {
            return;
        }
        if(!solveProblem())
        {
            return;
        }
        
        // The output image takes the reference image's size, so the moving image is resampled into
        // the reference frame.
        width = ip[0].getWidth();
        height = ip[0].getHeight();
        int mwidth = ip[1].getWidth();
        int mheight = ip[1].getHeight();
        // The byte[] casts rely on typeCheck having accepted only GRAY8 images.
        moving_pixels =  (byte[]) ip[1].getPixels();

        ImagePlus out_image = NewImage.createByteImage("Transformed", width, height, 1, NewImage.FILL_BLACK);
        out_pixels = (byte[]) out_image.getProcessor().getPixels();
        
        // Working backward from each output pixel means every output pixel is visited once and
        // gets at most one value, so no holes appear.
        for(int i=0;i<height;i++)
        {
            for(int j=0;j<width;j++)
            {
                double tempx=t11*j+t12*i+t13;
                double tempy=t21*j+t22*i+t23;

                // Nearest-neighbour sampling: 3.5 rounds to 4 and 3.49 to 3, and -0.4 rounds to 0,
                // which stays inside the image.
                int x=(int) Math.round(tempx);
                int y=(int) Math.round(tempy);

                // Pixels that map outside the moving image keep the black fill from FILL_BLACK.
                if(x<0||x>=mwidth||y<0||y>=mheight)
                {
                    continue;
                }
                out_pixels[i*width+j]=moving_pixels[y*mwidth+x];
            }
        }

        out_image.show();
        out_image.updateAndDraw();
    }

    public boolean imagesDialog() {
        // getIDList returns null when no images are open, which the check below covers.
        int[] wList = WindowManager.getIDList();
        if (wList == null || wList.length < 2) {
            IJ.error("At least two images required.");
            return false;
        }
        String[] titles = new String[wList.length];
        for (int i = 0; i < wList.length; i++) {
            ImagePlus imp = WindowManager.getImage(wList[i]);
            // A window ID whose image can no longer be found gets an empty title so the choice
            // lists stay aligned with wList.
            titles[i] = imp != null ? imp.getTitle() : "";
        }
        GenericDialog gd = new GenericDialog("PointSelection Test");
        // The defaults preselect the first two open images; nothing prevents choosing the same
        // image for both roles.
        gd.addChoice("Reference:", titles, titles[0]);
        gd.addChoice("Moving:", titles, titles[1]);
        gd.showDialog();
        if (gd.wasCanceled()) {
            return false;
        }
        for (int i = 0; i < 2; i++) {
            // Choice indices come back in the order the choices were added, so i=0 is the
            // reference and i=1 is the moving image.
            int index = gd.getNextChoiceIndex();
            image[i] = index < wList.length ? WindowManager.getImage(wList[index]) : null;
            ip[i] = image[i] != null ? image[i].getProcessor() : null;
        }
        return true;
    }
    
    private boolean typeCheck(){
        // Both images must be GRAY8 because run reads and writes their pixels as byte arrays.
        if (image[0].getType() != ImagePlus.GRAY8) {
            IJ.error("Reference image must be 8-bit grayscale");
            return false;
        }
        if (image[1].getType() != ImagePlus.GRAY8) {
            IJ.error("Moving image must be 8-bit template grayscale");
            return false;
        }
        return true;
    }
    
    private boolean getCoordinates(){
        
        // The moving image's points are read first, then the reference's. solveProblem maps
        // reference positions into the moving image, which is what run samples with.
        Roi roi = image[1].getRoi();
        if(roi==null||roi.getType()!=Roi.POINT)
        {
            IJ.error("Point selection required!");
            return false;   
        }
        Rectangle r = roi.getBounds();
        movbx=r.x;
        movby=r.y;
        // The cast holds because ImageJ's point selections are PolygonRoi instances.
        PolygonRoi proi = (PolygonRoi) roi;
        movnop=proi.getNCoordinates();
        movxcoords = proi.getXCoordinates();
        movycoords = proi.getYCoordinates();
        
                
        Roi roi2 = image[0].getRoi();
        if(roi2==null||roi2.getType()!=Roi.POINT)
        {
            IJ.error("Point selection required!");
            return false;   
        }
        Rectangle r2 = roi2.getBounds();
        refbx=r2.x;
        refby=r2.y;
        PolygonRoi proi2 = (PolygonRoi) roi2;
        refnop=proi2.getNCoordinates();
        refxcoords = proi2.getXCoordinates();
        refycoords = proi2.getYCoordinates();
        
        // These checks run only after both selections are read, so a missing selection on either
        // image is reported first.
        if(refnop!=movnop){
            IJ.error("Number of selected points must be the same! ");
            return false;
        }
        if(refnop<3){
            IJ.error("At least three points required!");
            return false;
        }
        return true;
    }

    private boolean solveProblem()
    {
        // Each row is [x y 1 | x'] for one point pair. After reduction, column 3 holds t11, t12
        // and t13, with x' = t11*x + t12*y + t13. For example, (0,0)->(5,0), (1,0)->(6,0) and
        // (0,1)->(5,1) give t11=1, t12=0, t13=5. Only the first three pairs are used, so each
        // selection needs at least three points. Collinear reference points make the system
        // singular, and Jordan then returns 0; the second solve shares the left side, so only the
        // first is checked.
        Simple_Matrix temp = new Simple_Matrix(3,4);
        temp.setElement(0, 0,refbx+refxcoords[0]);
        temp.setElement(0, 1,refby+refycoords[0]);
        temp.setElement(0, 2,1);
        temp.setElement(0, 3,movbx+movxcoords[0]);
        
        temp.setElement(1, 0,refbx+refxcoords[1]);
        temp.setElement(1, 1,refby+refycoords[1]);
        temp.setElement(1, 2,1);
        temp.setElement(1, 3,movbx+movxcoords[1]);
        
        temp.setElement(2, 0,refbx+refxcoords[2]);
        temp.setElement(2, 1,refby+refycoords[2]);
        temp.setElement(2, 2,1);
        temp.setElement(2, 3,movbx+movxcoords[2]);
        
        if(Jordan(temp)==0){
            IJ.error("First three reference points must not be collinear!");
            return false;
        }
        // After reduction, row i of column 3 holds the solution for unknown i.
        t11=temp.getElement(0, 3);
        t12=temp.getElement(1, 3);
        t13=temp.getElement(2, 3);
        // Jordan changed the matrix in place, so every element is written again, with the moving
        // y-coordinates as the right side this time.
        temp.setElement(0, 0,refbx+refxcoords[0]);
        temp.setElement(0, 1,refby+refycoords[0]);
        temp.setElement(0, 2,1);
        temp.setElement(0, 3,movby+movycoords[0]);
        
        temp.setElement(1, 0,refbx+refxcoords[1]);
        temp.setElement(1, 1,refby+refycoords[1]);
        temp.setElement(1, 2,1);
        temp.setElement(1, 3,movby+movycoords[1]);
        
        temp.setElement(2, 0,refbx+refxcoords[2]);
        temp.setElement(2, 1,refby+refycoords[2]);
        temp.setElement(2, 2,1);
        temp.setElement(2, 3,movby+movycoords[2]);
        
        Jordan(temp);
        t21= temp.getElement(0, 3);
        t22= temp.getElement(1, 3);
        t23= temp.getElement(2, 3);
        return true;
    }
}
